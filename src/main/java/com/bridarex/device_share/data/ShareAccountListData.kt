/*
 * Declares no fields of its own; all it holds comes from BaseBean.
 */
package com.bridarex.device_share.data

import com.bridarex.baselib.bean.BaseBean

class ShareAccountListData : BaseBean()
