/*
 * Holds one video mode (pixel format, frame size and frame interval) plus interlaced, enabled and
 * type flags and an optional list of intervals. It has a copy constructor, value equality and a
 * readable label. equals compares only width, height, format and frameInterval, so two sizes that
 * differ only in interlaced, enabled, type or frameIntervals are equal.
 */
package com.gallalio.android.USBVideo;

public final class Size {
	public int format;
	public int width, height;
	public boolean interlaced;
	public boolean enabled;
	
	public int type;
	public long frameInterval;
	public long[] frameIntervals;
	
	public Size(int _format, int _width, int _height, long _frameInterval, int _type) {
		format = _format;
		width = _width;
		height = _height;
		frameInterval = _frameInterval;
		type = _type;
		interlaced = false;
		enabled = false;
		frameIntervals = null;
	}
	
	/**
	 * The copy shares other's frameIntervals array reference; it does not copy the elements.
	 */
	public Size(final Size other) {
		format = other.format;
		width = other.width;
		height = other.height;
		interlaced = other.interlaced;
		enabled = other.enabled;
		type = other.type;
		frameInterval = other.frameInterval;
		frameIntervals = other.frameIntervals;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) return true;
		if (o instanceof Size) {
			final Size other = (Size) o;
			return (width == other.width)
				&& (height == other.height)
				&& (format == other.format)
				&& (frameInterval == other.frameInterval);
		}
		return false;
	}

	@Override
	public final String toString() {
		String name = UVCCamera.formatName(this.format);
		
		// A zero interval prints no rate, which also keeps the long division below from throwing
		// ArithmeticException.
		if (frameInterval == 0) {
			return name + " " + width + "x" + height;
		} else {
			// Example: frameInterval 333333 gives 10000000000 / 333333 = 30000 (long division),
			// then / 1000.0F = 30.0, so "30.0FPS"; an interlaced mode halves it to 15.0.
			return name + " " + width + "x" + height + " "
					+ 10000000000L / frameInterval / 1000.0F / (interlaced ? 2 : 1) + "FPS";
		}
	}

	public Size() {
	}
}
