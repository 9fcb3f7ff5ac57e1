/*
 * Declares the video standards and the fetch and draw states that VIC steps through.
 */
package mos.videochip.vic;

public class DecodeVIC {

	public enum MODEL {PAL, NTSC}
	enum STATE {
			IDLE,PENDING,DISPLAY,DONE,FETCH,FETCHSTART
			,FETCHMATRIXINIT,FETCHCHARGENSTART
			,FETCHMATRIXSTART,COMPLETING
		, CHARGEN, FETCHMATRIX, ENDDRAW;
	}
}
