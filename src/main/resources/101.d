THE PALM WOODS
The woods are full of coins, and of creatures that do not like visitors. Hit them with 5, or jump over them.
