package com.dalnevan.app.ui.list

/**
 * 筛选区间选项：label 为显示文本，min / max 为区间上下限。
 */
internal data class RangeOpt(
  val label: String,
  val min: Int? = null,
  val max: Int? = null,
)
