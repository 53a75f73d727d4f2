/*
 * Declares an empty class in the database package, with no members.
 */
package bririvio.db;

public class createYLDB {
}
