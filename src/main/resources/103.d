THE OLD FORT
Somewhere in this fort lies a boomerang. You cannot leave without it: once you have it, hold 5 to charge and let go to throw.
