package com.bradanix.im.lezhuan.network.to;

import java.io.Serializable;

/**
 * 设置项
 */
public class SetInfoDataTO implements Serializable{
}
