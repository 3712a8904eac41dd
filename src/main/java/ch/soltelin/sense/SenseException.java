/*
 * A checked exception that adds nothing to Exception.
 */
package ch.soltelin.sense;

public class SenseException extends Exception {

}
