The engine roars and the ship rises over the islands. You are on your way home.

THE END
Thank you for playing!
