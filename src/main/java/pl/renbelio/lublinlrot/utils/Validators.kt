package pl.renbelio.lublinlrot.utils

private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")

/**
 * A well-formed address such as "jan.kowalski@example.pl".
 */
fun isValidEmail(email: String): Boolean {
    return EMAIL_REGEX.matches(email)
}

/**
 * At least eight characters with at least one upper-case letter, one lower-case letter and one
 * special character (anything that is not a letter or a digit).
 */
fun isValidPassword(password: String): Boolean {
    return password.length >= 8 &&
            password.any { it.isUpperCase() } &&
            password.any { it.isLowerCase() } &&
            password.any { !it.isLetterOrDigit() }
}
