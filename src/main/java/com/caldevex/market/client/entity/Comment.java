package com.caldevex.market.client.entity;

/**
 * @describe 应用评论
 */
public class Comment {
	public String nickname;		//昵称
	public String text;				//评论内容
	/**
	 * Fields are filled by assignment after construction.
	 */
	public Comment(){}
}
