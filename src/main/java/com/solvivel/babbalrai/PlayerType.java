package com.solvivel.babbalrai;

/**
 * How tracks are played: streamed from their source.
 */
public enum PlayerType
{
	/**
	 * The only value, so code switching on PlayerType sees no other.
	 */
	STREAM
}
