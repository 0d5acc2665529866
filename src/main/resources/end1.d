The Volcano King falls, and the ship is yours again. The boomerang, the engine and the crystal fly back where they belong.
