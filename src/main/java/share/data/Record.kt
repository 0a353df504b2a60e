package share.data

/**
 * Defaults are recordId 0, empty strings and enabled true until set.
 */
class Record {
    var recordId: Long = 0//主键
    var name: String = ""           //分享名称
    var code: String = ""      //二维码串码
    var account: String = ""//接收账号
    var enabled: Boolean = true// true：正常 false：已绑定
    var remark: String = ""
}
