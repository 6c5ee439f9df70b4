/*
 * Bundles session, extra and sheets in the order combineUiState destructures its pack parameter.
 */
package online.ixmetec.rblive.ui

internal fun sessionExtraSheets(
    session: AppViewModel.Session,
    extra: AppViewModel.Extra,
    sheets: AppViewModel.Sheets,
): Triple<AppViewModel.Session, AppViewModel.Extra, AppViewModel.Sheets> = Triple(session, extra, sheets)
