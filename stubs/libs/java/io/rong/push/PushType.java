// Stand-in for the IM SDK's push channel type (which service delivered a notification).
package io.rong.push;

public enum PushType {
    RONG
}
