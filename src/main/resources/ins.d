Your airship crashed, and the Volcano King has taken it. Cross the eleven lands, find what the ship needs and win it back.
KEYS
4, 6: walk
2: jump
1, 3: jump to the side
8: read a sign, open a door
5: attack. With the boomerang, hold 5 to charge and let go to throw.
Soft keys: menu. The game is saved.
FIND
{0} coins: score
{1} health
{2} energy: throws
{3} keys: doors, gates
{4} treasures
Levers move platforms and stop traps and turrets. Hit odd spots in walls for coins. Falls, enemies and traps cost health or a life.
Land 3 hides the boomerang, land 8 the engine, land 9 the crystal: take them to go on. The ship waits in land 10.
