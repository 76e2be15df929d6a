package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 群组
 */
public class GroupListDataTO implements Serializable{
}
