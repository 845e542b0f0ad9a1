/*
 * Final class with no members, so it holds no state or behaviour.
 */
package ObnoRix.HTTPClient;

public final class HTTPBBoxCliJava
{
}
