/*
 * Checked exception holding only an error message handed to Exception.
 */
package norrolio.gameconsole.services;

public class ClientException extends Exception 
{
    private static final long serialVersionUID = 5775174149818795078L;

    public ClientException(String error)
    {
        super(error);
    }
}
