package weblogic.utils;

/**
 * A three-valued logical type:
 *  - TRUE
 *  - FALSE
 *  - INDETERMINATE: the value is not known
 */
public enum Ternary
{
   /**
    * Use INDETERMINATE rather than null when the value is unknown.
    */
   TRUE,
   FALSE,
   INDETERMINATE;
}
