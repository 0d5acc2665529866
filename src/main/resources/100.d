THE BEACH
Your airship crashed here, and something dragged it away. Walk with 4 and 6, jump with 2, and press 8 at a sign to read it.
