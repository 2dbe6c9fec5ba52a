/*
 * Lists whether state is reset, kept, or kept after a failure.
 */
package app.clinical;

public enum StateResetMode {

   RESET_STATE, 
   DO_NOT_RESET_STATE,
   FAILED_DO_NOT_RESET_STATE;
}
