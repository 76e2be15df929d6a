package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 好友
 */
public class FriendListDataTO implements Serializable{
}
