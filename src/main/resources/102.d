THE HILLS
Paths wind over the green hills. Keep your eyes open: not every treasure lies in plain sight.
