package com.dordanor.Views;

/**
 * Easing curves that map normalized time t in [0, 1] to progress, with f(0)=0 and f(1)=1. Inputs
 * outside that range are not clamped and can give values outside [0, 1].
 */
public class TimingFunctions {
    
    /**
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeInOutCubic function.
     * Should be a value between 0 to 1
     */
    public static double easeInOutCubic(double t){
        // The two cubic halves meet at t=0.5: 4*0.125 = 0.5, and (-0.5)*(-1)*(-1)+1 = 0.5. At
        // t=0.25 the result is 0.0625.
        return t<.5 ? 4*t*t*t : (t-1)*(2*t-2)*(2*t-2)+1;
    }
    
    /**
     * This is the float form of {@link TimingFunctions#easeInOutCubic(double)}
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeInOutCubic function.
     * Should be a value between 0 to 1
     */
    public static float easeInOutCubic(float t){
        // The float literals keep the arithmetic in float so there is no widening to double.
        return t<.5f ? 4*t*t*t : (t-1f)*(2*t-2f)*(2*t-2f)+1f;
    }
    
    /**
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeInOutQuad function.
     * Should be a value between 0 to 1
     */
    public static double easeInOutQuad(double t){
        // Both branches give 0.5 at t=0.5: 2*0.25 and 3*0.5-1. At t=0.75 the result is 0.875.
        return t<.5 ? 2*t*t : (4-2*t)*t-1;
    }
    
    /**
     * This is the float form of {@link TimingFunctions#easeInOutQuad(double)}
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeInOutQuad function.
     * Should be a value between 0 to 1
     */
    public static float easeInOutQuad(float t){
        // The integer constants are promoted to float, so this matches the double form in float
        // precision.
        return t<.5f ? 2*t*t : (4-2*t)*t-1;
    }
    
    /**
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeInOutQuart function.
     * Should be a value between 0 to 1
     */
    public static double easeInOutQuart(double t){
        // At t=0.5 both halves give 0.5: 8*0.0625 and 1-8*0.0625.
        return t<.5 ? 8*t*t*t*t:1-8*(t-1)*(t-1)*(t-1)*(t-1);
    }
    
    /**
     * This is the float form of {@link TimingFunctions#easeInOutQuart(double)}
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeInOutQuart function.
     * Should be a value between 0 to 1
     */
    public static float easeInOutQuart(float t){
        // Float form of the same piecewise quartic, with the 0.5 split compared as a float.
        return t<.5f ? 8*t*t*t*t:1-8*(t-1)*(t-1)*(t-1)*(t-1);
    }
    
    /**
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeInOutQuint function.
     * Should be a value between 0 to 1
     */
    public static double easeInOutQuint(double t){
        // The odd power makes (t-1)^5 negative for t<1, so the upper half adds it to 1. At t=0.5
        // both halves give 16/32 = 0.5.
        return t< .5 ? 16*t*t*t*t*t:1+16*(t-1)*(t-1)*(t-1)*(t-1)*(t-1);
    }
    
    /**
     * This is the float form of {@link TimingFunctions#easeInOutQuint(double)}
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeInOutQuint function.
     * Should be a value between 0 to 1
     */
    public static float easeInOutQuint(float t){
        // Float form of the piecewise quintic. The halves join at t=0.5 with value 0.5.
        return t< .5f ? 16*t*t*t*t*t:1+16*(t-1)*(t-1)*(t-1)*(t-1)*(t-1);
    }
    
    /**
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeOutCubic function.
     * Should be a value between 0 to 1
     */
    public static double easeOutCubic(double t){
        // This is 1-(1-t)^3, which starts fast and flattens at t=1. At t=0.5 the result is 0.875.
        return (t-1)*(t-1)*(t-1)+1;
    }
    
    /**
     * This is the float form of {@link TimingFunctions#easeOutCubic(double)}
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeOutCubic function.
     * Should be a value between 0 to 1
     */
    public static float easeOutCubic(float t){
        return (t-1f)*(t-1f)*(t-1f)+1f;
    }
    
    /**
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeOutQuad function.
     * Should be a value between 0 to 1
     */
    public static double easeOutQuad(double t){
        // The slope is 2 at t=0 and 0 at t=1. At t=0.5 the result is 0.75.
        return t*(2-t);
    }
    
    /**
     * This is the float form of {@link TimingFunctions#easeOutQuad(double)}
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeOutQuad function.
     * Should be a value between 0 to 1
     */
    public static float easeOutQuad(float t){
        return t*(2f-t);
    }
    
    /**
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeOutQuart function.
     * Should be a value between 0 to 1
     */
    public static double easeOutQuart(double t){
        // The even power must be subtracted from 1 here. At t=0.5 the result is 0.9375.
        return 1-(t-1)*(t-1)*(t-1)*(t-1);
    }
    
    /**
     * This is the float form of {@link TimingFunctions#easeOutQuart(double)}
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeOutQuart function.
     * Should be a value between 0 to 1
     */
    public static float easeOutQuart(float t){
        return 1f-(t-1f)*(t-1f)*(t-1f)*(t-1f);
    }
    
    /**
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeOutQuint function.
     * Should be a value between 0 to 1
     */
    public static double easeOutQuint(double t){
        // The odd power is added, because (t-1)^5 is already negative for t<1. At t=0.5 the result
        // is 0.96875.
        return 1+(t-1)*(t-1)*(t-1)*(t-1)*(t-1);
    }
    
    /**
     * This is the float form of {@link TimingFunctions#easeOutQuint(double)}
     * @param t the value from 0 to 1 corresponding to time within whole animation
     * @return the normalized value corresponding to the given time in an easeOutQuint function.
     * Should be a value between 0 to 1
     */
    public static float easeOutQuint(float t){
        // Float form of the ease-out quintic. It returns 1 at t=1 and 0 at t=0.
        return 1f+(t-1f)*(t-1f)*(t-1f)*(t-1f)*(t-1f);
    }
}
