THE MINES
Old tunnels, old rails and old traps. If a door is locked, look for its key.
