package lib.linktop.nexring.api

/**
 * Security API Interface
 * 
 * Define interfaces for device security functions (OEM authentication)
 */
interface SecurityApi {

    /**
     * Check OEM authentication status
     * 
     * @param result Callback returning boolean authentication status
     */
    fun checkOemAuthenticationStatus(result: ((Boolean) -> Unit)?)
    
    /**
     * Execute OEM authentication
     * 
     * @param result Callback returning int status code
     */
    fun authenticateOem(result: ((Int) -> Unit)?)
}
