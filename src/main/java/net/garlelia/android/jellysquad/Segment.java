/*
 * Holds an integer line segment whose endpoints are sorted so that x1<=x2 and y1<=y2, and records
 * whether it is horizontal or vertical; touched starts false.
 */
package net.garlelia.android.jellysquad;

public class Segment {
	int x1,y1,x2,y2;
	boolean horizontal,vertical, touched = false;
	
	public Segment(float x1, float y1, float x2, float y2) {
		this(Math.round(x1),Math.round(y1),Math.round(x2),Math.round(y2));
	}
	public Segment(int x1, int y1, int x2, int y2) {

		if (x1>x2) {
			this.x1=x2; // lo cambio a x1 < x2
			this.x2=x1;
		}else {
			this.x1=x1;
			this.x2=x2;
		}

		if (y1>y2) {
			this.y1=y2;
			this.y2=y1;
		}else {
			this.y1=y1;
			this.y2=y2;
		}

		// Width and height come from the unsorted arguments but are only compared with zero. A
		// zero-length segment counts as horizontal.
		int ancho=x2-x1;
		int alto=y2-y1;
		if (alto==0) {
			horizontal=true;
			vertical=false;
		}else if (ancho==0) {
			vertical=true; 
			horizontal=false;
		}else {
			horizontal=false;
			vertical=false;
		}
	}
	@Override
	public String toString() {
		return "Segment (x1="+x1+" y1="+y1+" x2="+x2+" y2="+y2+" ishoriz="+horizontal+" isvert="+vertical+
				" touch="+touched+") ";
	}


}
