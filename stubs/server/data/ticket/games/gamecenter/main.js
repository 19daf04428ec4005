// The ticket game: the engine stand-in runs no script.
