THE WORKSHOP
An engine like the one your ship lost is kept here. Find it: you cannot leave without it.
