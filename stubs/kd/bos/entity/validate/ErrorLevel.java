// Host stand-in: how grave an operation's error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
