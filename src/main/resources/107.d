THE CLIFFS
Strong winds blow along the cliffs. A fall from here is a long one.
