package com.pelverel.mobilelegendsmp3;

/**
 * Where the playlist manager's latest request stands; it is kept in the manager's preferences.
 */
enum PlaylistState
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
