package game

import com.google.zxing.common.BitMatrix
import java.io.Closeable

/** An open photo session: the QR code to scan, closing the server behind it. */
class PhotoSession(val code: BitMatrix, server: Closeable) : Closeable by server
