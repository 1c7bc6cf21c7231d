/*
 * Checked exception for enrichment provider failures; the wrapping constructor reuses the cause's
 * message as its own.
 */
package ixos.sec.enrichment;

public class ProviderException extends Exception {

    public ProviderException(String msg) {
        super(msg);
    }
 
    public ProviderException(String msg, Exception e) {
        super(msg, e);
    }
    
    public ProviderException(Exception e) {
        super(e.getMessage(), e);
    }
}
