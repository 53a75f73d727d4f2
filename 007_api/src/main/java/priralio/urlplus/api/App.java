/*
 * Prints one fixed greeting to standard output and ignores any command-line arguments.
 */
package priralio.urlplus.api;

public class App
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
