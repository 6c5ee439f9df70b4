package online.ixmetec.rblive.ui.theme

// The lower-case names the screens use for Theme.kt's colours.
val bg = Bg
val text1 = Text1
val text2 = Text2
val text3 = Text3
val accent = Accent
val gold = Gold

/** Text drawn on an [Accent] fill. */
val Accent2 = Text1
