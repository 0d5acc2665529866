THE VOLCANO
Your ship is here, and so is the Volcano King. Beat him to win your way home.
