// Host stand-in: the login utilities' shared log.
package kd.bos.login.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LoginUtils {
    public static final Log logger = LogFactory.getLog(LoginUtils.class);
}
