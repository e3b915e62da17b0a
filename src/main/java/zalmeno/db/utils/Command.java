/*
 * Runs a subclass's command() and retries it after a pause when the failure looks transient, then
 * falls back to getInternalErrorResult(). Three kinds of failure are retried: a
 * DBSequenceException with code SEQUENCE_NOT_UPDATED, an SQLException whose SQLState is in
 * SQLSTATEERRORS, and a RuntimeException that wraps such an SQLException one or two causes deep.
 * Every other failure ends the loop at once. Subclasses supply both the work and the fallback
 * value, and execute() never lets an exception escape.
 */
package zalmeno.db.utils;

import zalmeno.db.sequence.exception.DBSequenceException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class Command <T> {
    public final static String PARAMETER_ITERATIONS = "numTentativi.default";
    /**
     * This is a mutable static, so a change affects every Command that later calls execute with
     * iterations of 0 or less.
     */
    public static int DEFAULT_ITERATIONS = 5;
    /**
     * States are matched exactly against getSQLState(). A null state never matches because the set
     * holds no null.
     */
    private static final Set<String> SQLSTATEERRORS = new HashSet<>(Arrays.asList(
            "40001",//deadlock
            "08004",
            "08007",//transaction resolution unknown
            "08S01",//communication error
            "42000",
            "41000"));
        
    /**
     * A non-positive iterations argument falls back to DEFAULT_ITERATIONS. With iterations 3 and
     * retryable failures each time, the pauses are 800, 700 and 600 ms, and the last one still
     * runs before the loop exits on loop reaching 0.
     */
    public T execute(int iterations, Object... params)  {        
        boolean repeatquery = false;
        int loop = DEFAULT_ITERATIONS;
        if(iterations > 0 )
            loop = iterations;
        do {
            try {
                repeatquery = false;                
                return command(params);
            } catch (DBSequenceException ex) {        
               // Other codes, including the default -1, break out to the fallback result.
               if(ex.getCode() == DBSequenceException.SEQUENCE_NOT_UPDATED) {
                   repeatquery = true;
                    // The pause is 500 ms plus 100 ms per remaining attempt, so it shrinks as
                    // attempts are used up.
                    try {
                        // Calculate pause time
                        int interval = 500 + (loop * 100);
                        // Wait
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        // Ripristina l'interruzione e smette di riprovare
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored so callers can still see it, and the
                        // retry stops, which yields the fallback result.
                        repeatquery = false;
                    }                     
               } else {
                   // The break still passes through finally before reaching the fallback return.
                   break;
               }
            } catch (SQLException ex) {        
               if(SQLSTATEERRORS.contains(ex.getSQLState())) {
                   repeatquery = true;
                    try {
                        // Calculate pause time
                        int interval = 500 + (loop * 100);
                        // Wait
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        // Ripristina l'interruzione e smette di riprovare
                        Thread.currentThread().interrupt();
                        repeatquery = false;
                    }                     
               } else {
                   break;
               } 
            } catch (RuntimeException e) {
                // The direct cause is checked first. If it is an SQLException with an unlisted
                // state, the deeper cause is not examined and no retry happens.
                if(e.getCause() != null && e.getCause() instanceof SQLException) {
                    if(SQLSTATEERRORS.contains( ((SQLException)e.getCause()).getSQLState() )) {
                        repeatquery = true;
                        try {
                            // Calculate pause time
                            int interval = 500 + (loop * 100);
                            // Wait
                            Thread.sleep(interval);
                        } catch (InterruptedException ex1) {
                            // Ripristina l'interruzione e smette di riprovare
                            Thread.currentThread().interrupt();
                            repeatquery = false;
                        } 
                    }
                } else if(e.getCause() != null && e.getCause().getCause() != null && 
                        e.getCause().getCause() instanceof SQLException) {
                    if(SQLSTATEERRORS.contains( ((SQLException)e.getCause().getCause()).getSQLState() )) {
                        repeatquery = true;
                        try {
                            // Calculate pause time
                            int interval = 500 + (loop * 100);
                            // Wait
                            Thread.sleep(interval);
                        } catch (InterruptedException ex1) {
                            // Ripristina l'interruzione e smette di riprovare
                            Thread.currentThread().interrupt();
                            repeatquery = false;
                        } 
                    }
                } else {
                    // Runtime failures with no SQLException cause are not retried.
                    repeatquery = false;
                }

            } catch (Throwable e) {
                repeatquery = false;
           } finally {
                // This runs after every attempt, even a successful return, so loop counts attempts
                // used.
                loop--;
            }
        } while(repeatquery && loop > 0);
        
        // Reached after a non-retryable error, an interrupt or once the attempts run out; failures
        // from command() are never rethrown.
        return getInternalErrorResult();
    }    
    
    /**
     * Any Throwable is allowed, because execute() absorbs all of them.
     */
    public abstract T command(Object... params) throws SQLException, Throwable;    
    
    /**
     * This must return a value even when no attempt succeeded, because execute() returns it on
     * every failure path.
     */
    public abstract T getInternalErrorResult();
}
