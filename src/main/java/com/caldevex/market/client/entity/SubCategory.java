/*
 * Data holder for one sub-category, Serializable so it can be passed whole; every field, the count
 * included, is a String.
 */
package com.caldevex.market.client.entity;

import java.io.Serializable;

/**
 * @describe 子分类
 */
public class SubCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;				//分类id
	public String name;				//分类名称
	public String amount;			//软件数量
	public String description;		//分类下的软件名，以逗号分隔
	/**
	 * Fields are filled by assignment after construction.
	 */
	public SubCategory(){}
}
