THE TOWER
Somewhere in this tower shines the crystal that makes an engine run. Take it before you go.
