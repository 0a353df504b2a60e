package transformation

/** The password mask under the name the Wi-Fi page imports: PasswordMaskMethod. */
typealias PasswordTransformation = PasswordMaskMethod
