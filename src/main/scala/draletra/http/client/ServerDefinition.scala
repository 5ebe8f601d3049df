/*
 * Declares an empty marker trait over a type A, with no members.
 */
package draletra.http.client

trait ServerDefinition[A]
