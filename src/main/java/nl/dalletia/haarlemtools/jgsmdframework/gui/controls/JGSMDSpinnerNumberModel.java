package nl.dalletia.haarlemtools.jgsmdframework.gui.controls;

import javax.swing.SpinnerNumberModel;

/**
 * Spinner model that converts minimum, maximum and step to the class of the value, because
 * SpinnerNumberModel compares them directly with the value.
 */
public class JGSMDSpinnerNumberModel extends SpinnerNumberModel {
    public JGSMDSpinnerNumberModel(Number parValue, Number parMin, Number parMax, Number parStep){
        // Example: an Integer value with a Double maximum of 9.7 gets the maximum 9 as an Integer.
        super(parValue, getMin(parMin, parValue), getMax(parMax, parValue), getStep(parStep, parValue));

    }
    
    /** Gives the <code>Comparable</code> of the same class as <code>parValue</code>
     *  that is used as minimum in the spinner.
     *  <br/><br/>
     *  @param parMin (Number), the <code>Number</code> representing the minimum to be used
     *                          in the spinner
     *  @param parValue (Number), the <code>Number</code> of the value to be used in the
     *                            spinner
     *  @return a converted <code>Number</code> of the subclass of parValue, and of value
     *     <code>parMin</code>, or null, if parValue is null
     */
    private static Comparable getMin(Number parMin, Number parValue){
        if (parValue == null || parMin == null){
            return null;
        }
        // Bounds are converted by plain narrowing, so a bound beyond the range of the value's type
        // wraps or is cut off.
        if (parValue instanceof Long){
            return parMin.longValue();
        }
        if (parValue instanceof Integer){
            return parMin.intValue();
        }
        if (parValue instanceof Float){
            return parMin.floatValue();
        }
        if (parValue instanceof Byte){
            return parMin.byteValue();
        }
        if (parValue instanceof Short){
            return parMin.shortValue();
        }
        // Every other Number type, including Double, falls back to a Double.
        return parMin.doubleValue(); 
    }
    
    /** Gives the <code>Comparable</code> of the same class as <code>parValue</code>
     *  that is used as maximum in the spinner.
     *  <br/><br/>
     *  @param parMax (Number), the <code>Number</code> representing the maximum to be used
     *                          in the spinner
     *  @param parValue (Number), the <code>Number</code> of the value to be used in the
     *                            spinner
     *  @return a converted <code>Number</code> of the subclass of parValue, and of value
     *     <code>parMax</code>, or null, if parValue is null
     */
    private static Comparable getMax(Number parMax, Number parValue){
        if (parValue == null || parMax == null){
            return null;
        }
        if (parValue instanceof Long){
            return parMax.longValue();
        }
        if (parValue instanceof Integer){
            return parMax.intValue();
        }
        if (parValue instanceof Float){
            return parMax.floatValue();
        }
        if (parValue instanceof Byte){
            return parMax.byteValue();
        }
        if (parValue instanceof Short){
            return parMax.shortValue();
        }
        return parMax.doubleValue(); 
    }
    
    /** Gives the <code>Number</code> of the same class as <code>parValue</code>
     *  that is used as step increment in the spinner.
     *  <br/><br/>
     *  @param parStep (Number), the <code>Number</code> representing the step increment
     *          to be used in the spinner
     *  @param parValue (Number), the <code>Number</code> of the value to be used in the
     *                            spinner
     *  @return a converted <code>Number</code> of the subclass of parValue, and of value
     *     <code>parStep</code>, or null, if parValue is null
     */    
    private static Number getStep(Number parStep, Number parValue){
        if (parValue == null){
            return null;
        }
        if (parValue instanceof Long){
            return parStep.longValue();
        }
        if (parValue instanceof Integer){
            return parStep.intValue();
        }
        if (parValue instanceof Float){
            return parStep.floatValue();
        }
        if (parValue instanceof Byte){
            return parStep.byteValue();
        }
        if (parValue instanceof Short){
            return parStep.shortValue();
        }
        return parStep.doubleValue(); 
    }
}
