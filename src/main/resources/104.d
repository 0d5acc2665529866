THE RIVER
The river cuts the island in two. Find a way across and watch your step on the banks.
