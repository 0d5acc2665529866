THE DESERT
The sun is going down over the dunes. The sand hides traps, and old turrets still guard the road.
