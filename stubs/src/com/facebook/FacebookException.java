// Stand-in for the Facebook SDK (facebook-core, com.facebook): a failed Facebook operation. The
// stand-ins never fail this way.
package com.facebook;

public class FacebookException extends RuntimeException {
}
