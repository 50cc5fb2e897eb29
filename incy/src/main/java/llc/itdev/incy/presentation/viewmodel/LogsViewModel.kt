package llc.itdev.incy.presentation.viewmodel

/**
 * Holds nothing yet: no screen of the desktop app shows the logs, which go to the app log file.
 */
class LogsViewModel
