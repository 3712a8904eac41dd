/*
 * Adds no members; implementers provide only BlockTransformer's init and process.
 */
package ch.soltelin.sense;

public interface StreamTransformer extends BlockTransformer {

}
