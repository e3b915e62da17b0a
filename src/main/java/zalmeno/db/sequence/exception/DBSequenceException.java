/*
 * Checked exception that carries an integer code next to the usual message and cause. Each
 * standard Exception constructor has a twin that also sets the code. The three constants are the
 * known codes, and Command retries only on SEQUENCE_NOT_UPDATED.
 */
package zalmeno.db.sequence.exception;

public class DBSequenceException extends Exception {
    /**
     * Any constructor without a code argument leaves -1, which matches none of the constants, so
     * Command's retry loop treats such an exception as non-retryable.
     */
    private int code = -1;
    
    public final static int SEQUENCE_NOT_FOUND = 1;
    public final static int SEQUENCE_NOT_SYNCH = 2;
    public final static int SEQUENCE_NOT_UPDATED = 3;
    
    public DBSequenceException() {
    }

    public DBSequenceException(int code) {
        super();
        this.code = code;
    }    
    
    public DBSequenceException(String message) {
        super(message);
    }

    public DBSequenceException(String message, int code) {
        super(message);
        this.code = code;
    }    
    
    public DBSequenceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public DBSequenceException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }   
    
    public DBSequenceException(Throwable cause) {
        super(cause);
    }
    
    public DBSequenceException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }   
    
    public DBSequenceException(String message, Throwable cause,
                        boolean enableSuppression,
                        boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
    
    public DBSequenceException(String message, Throwable cause,
                        boolean enableSuppression,
                        boolean writableStackTrace, 
                        int code) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.code = code;
    }
    
    /**
     * The value is -1 unless a code-taking constructor set it.
     */
    public int getCode() {
        return this.code;
    }
}
