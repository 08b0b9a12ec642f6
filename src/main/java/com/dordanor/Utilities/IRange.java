package com.dordanor.Utilities;

/**
 * This class represents a range of int values. The range is defined as a "position"  and a "length".
 * The range includes the position value and all the integers after the position up to the position+length value
 * exclusive.<br>
 * <br>
 * Example:<br>
 * position = 10<br>
 * length = 3<br>
 * range = [10, 13)<br>
 * which is equivalent to [10,12] for integers.
 */
public final class IRange {

    private int mPosition = 0;
    public int mLength = 0;

    /**
     * Creates an integer range with the given <code>position</code> and <code>length</code>.
     *
     * @param position the start of the range
     * @param length the length of the range
     */
    public IRange(int position, int length) {
        set(position, length);
    }

    /**
     * Creates an integer range with position=0 and length=0.
     */
    public IRange() {
        this(0, 0);
    }

    /**
     * @return the position
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * @param position the position to set
     * 0 if position < 0
     */
    public void setPosition(int position) {
        // The position is clamped to 0 or above only here; set(int, int) stores negative positions
        // unchanged.
        this.mPosition = Math.max(position, 0);
    }

    /**
     * @return the length
     */
    public int getLength() {
        return mLength;
    }

    /**
     * @param length the length to set
     * 0 if length < 0
     */
    public void setLength(int length) {
        this.mLength = Math.max(length, 0);
    }

    /**
     * Sets the position and length. The <code>position</code> can be any integer.
     * The <code>length</code> must be greater than or equal to 0. Zero means an empty range.
     * If the given length is less than 0, the length will automatically be set to 0.
     *
     * @param position the start of the range
     * @param length the length of the range
     */
    public void set(int position, int length) {
        this.mPosition = position;
        this.setLength(length);
    }

    /**
     * Sets the position and length equal those of <code>rhs</code>.
     *
     * @param rhs the range
     */
    public void set(IRange rhs) {
        if (rhs == null)
            set(0, 0);
        else
            set(rhs.getPosition(), rhs.getLength());
    }

    /**
     * Returns whether or not the range and the given <code>range</code> have the same position
     * and length value.
     *
     * @param range
     *            the range to be compared with
     * @return True if the ranges' position and length are equal, false otherwise
     */
    public boolean equals(IRange range) {
        if (range == null) {
            return false;
        }
        return getPosition() == range.getPosition() && getLength() == range.getLength();
    }

    /**
     * Returns the end position of this range, i.e. position + length.
     *
     * @return the end position of this range
     */
    public int getMax() {
        // This can overflow for values near Integer.MAX_VALUE.
        return mPosition + mLength;
    }

    /**
     * Caps the range so that it does not go beyond a given maximum value
     *
     * @param max
     *            the maximum value the range is allowed to contain
     */
    public void capTo(int max) {
        final int limit = this.getMax();

        // This trims only the length. For position 10, length 5 and max 12, the end 15 exceeds 12,
        // so the length becomes 2. A max below the position clamps the length to 0.
        if (limit > max)
            this.setLength(mLength - (limit - max));
    }

    /**
     * Returns true iff the given value is contained by the range.
     *
     * @param value the value to check
     * @return true if the value lies within the range
     */
    public boolean contains(int value) {
        // The end is exclusive, so an empty range contains nothing.
        return value >= mPosition && value < getMax();
    }

    /**
     * Expands the length by <code>extra</code> and moves the position back by half of it.
     *
     * @param extra the amount to add to the length
     */
    public void expandBy(int extra) {
        setLength(getLength() + extra);
        // The length is updated first. With a negative position after the subtraction, the
        // position is clamped to 0, and the range then shifts instead of staying centered. For
        // example, expanding position 10, length 4 by 5 gives length 9 and position 8, because
        // integer division turns 5/2 into 2.
        setPosition(getPosition() - extra / 2);
    }
}
