// The avatar platform: the engine stand-in runs no script.
