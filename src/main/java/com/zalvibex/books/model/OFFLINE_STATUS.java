package com.zalvibex.books.model;

/**
 * 书签、笔记离线状态的枚举类
 */
public enum OFFLINE_STATUS {
	OFFICIAL, //代表正常的书签、笔记 
	TO_UPLOAD, //代表需要向服务器请求增加的书签、笔记
	TO_DELETE; //代表需要向服务器请求删除的书签、笔记  到了这种状态，说明还没来得及从服务器删除时，用户删除了本地的书签、笔记
}
