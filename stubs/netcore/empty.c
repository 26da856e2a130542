/* Empty stand-in library: the app loads it before libNetCore (see NetCore.java). */
