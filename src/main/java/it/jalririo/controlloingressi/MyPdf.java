/*
 * Builds a text buffer from a page title and appended messages, lays it out word by word on A4
 * PdfDocument pages, and writes the result to a file on external storage. Callers set the title
 * with setTitleStr and append text with add before calling stringToPdf, or call getPdfFileName to
 * ask the user for a name first. A page-1 title call resets the buffer. Layout splits the text on
 * spaces and newlines and wraps words at the right margin. When the next row passes the bottom
 * limit it starts a new page, headed by PdfInsTitle with the stored user title and the new page
 * number, and the outcome is reported in a dialog or toast through the constructor's Context.
 */
package it.jalririo.controlloingressi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyPdf {
    /**
     * Dialog built by getPdfFileName; its button listeners read this field to close it, so it is
     * assigned before they can fire.
     */
    AlertDialog alertDialog;

    /**
     * Context used for string resources, toasts, dialogs and the input method service.
     */
    private Context ctx;

    /**
     * Title stored by a page-1 call (or the first call on an empty buffer) and reused by
     * PdfInsTitle for the headings of later pages.
     */
    private String userTitleStr = "";
    /**
     * Heading of the last page passed to setTitleStr: a newline, the title, the localized page
     * label with its number, then two newlines.
     */
    private String pageTitleStr = "";
    /**
     * Buffer rendered by the two-argument stringToPdf; it starts with a page heading and grows
     * through add.
     */
    private String itemPageStr = "";

    /**
     * Row limit consulted only when PdfCheckNewPage is called with byRowCount true.
     */
    private final int maxLinePage = 75;

    public MyPdf(Context context) {
        ctx = context;
    }

    /**
     * Rebuilds pageTitleStr for the given page. Only for page 1, or while the buffer is empty,
     * does it store userStr and replace the whole buffer with the heading, so calling it with 1
     * discards text added earlier. For later pages the buffer is left alone and only the heading
     * changes.
     */
    public void setTitleStr(int numPagina, String userStr) {
        pageTitleStr = "\n" + userStr + " (" +
                       ctx.getString(R.string.page_str) + "=" + numPagina + ")\n\n";
        if (numPagina == 1 || itemPageStr.isEmpty()) {
            userTitleStr = userStr;
            itemPageStr = pageTitleStr;
        }
    }

    /**
     * Appends msg unchanged; its spaces and newlines drive wrapping and line breaks at layout
     * time.
     */
    public void add(String msg) {
        itemPageStr += msg;
    }

    /**
     * Draws the heading of a new page and returns how many rows it advanced, which the caller
     * turns into the body's starting Y. Words without newlines get no right-margin check here.
     * Example with heading "\nAB (P=2)\n\n": the split gives "\nAB" and "(P=2)\n\n"; the first
     * moves down a row and draws AB at x 10, the second splits to one segment because trailing
     * empty strings are dropped, so it is drawn after AB and closes the row, returning 2.
     */
    private int PdfInsTitle(int pagina, Canvas canvas, Paint textPaint) {

        // Refreshes pageTitleStr with this page number; pagina is above 1 here, so the buffer is
        // replaced only if it is empty.
        setTitleStr(pagina, userTitleStr);

        // Splitting on single spaces yields empty items for repeated or leading spaces; these are
        // skipped below.
        String[] itemPageAr = pageTitleStr.split(" ");
        float spaceWidth = textPaint.measureText(" ");

        // The pen starts 10 points from the left and top; each row advance adds descent minus
        // ascent, one line height.
        float nextColX = 10;
        float nextRowY = 10;
        int numRows = 0;

        for (String item: itemPageAr) {
            float itemWidth = textPaint.measureText(item);
            if (item.equals("")) {
                continue;
            }

            if (item.indexOf('\n') == 0) {

                // TODO: se ci sono \n a inizio e a fine parola non vengono staccati le 2 stringhe

                // sposta riga
                nextRowY += textPaint.descent() - textPaint.ascent();
                canvas.drawText(item.replaceAll("\n", ""), 10, nextRowY, textPaint);
                numRows++;
                // The next word follows on the same row; itemWidth was measured with the newline
                // characters still in the item.
                nextColX = 10 + (itemWidth + spaceWidth);
                continue;
            }

            if (item.indexOf('\n') == -1) {
                canvas.drawText(item, nextColX, nextRowY, textPaint);
                nextColX = nextColX + itemWidth + spaceWidth;
                continue;
            }

            String[] strAr = item.split("\n");
            for (int ind=0; ind<strAr.length; ind++) {
                float strWidth = textPaint.measureText(strAr[ind]);
                if (strAr[ind].equals("")) {
                    // sposta riga
                    nextRowY += textPaint.descent() - textPaint.ascent();
                    canvas.drawText(strAr[ind], 10, nextRowY, textPaint);
                    numRows++;
                    nextColX = 10;
                    continue;
                }
                // A single segment means the item had only trailing newlines, so the word is drawn
                // and its row closed, and the next item starts at x 10 on a new row.
                if (strAr.length == 1 && ind == 0) {
                    // una parola da stampare
                    if (canvas.getWidth() - nextColX >= strWidth) {
                        // entra nella riga
                        canvas.drawText(strAr[0], nextColX, nextRowY, textPaint);
                        numRows++;
                        nextRowY += textPaint.descent() - textPaint.ascent();
                    } else {
                        // sposta riga
                        nextRowY += textPaint.descent() - textPaint.ascent();
                        canvas.drawText(strAr[0], 10, nextRowY, textPaint);
                        numRows++;
                        nextRowY += textPaint.descent() - textPaint.ascent();
                        // Two rows are counted: the wrapped row holding the word and the row the
                        // trailing newline opens.
                        numRows++;
                    }
                    nextColX = 10;
                } else if (ind != 0) {
                    // sposta riga
                    nextRowY += textPaint.descent() - textPaint.ascent();
                    canvas.drawText(strAr[ind], 10, nextRowY, textPaint);
                    numRows++;
                    nextColX = 10 + (strWidth + spaceWidth);
                } else if (canvas.getWidth() - nextColX >= strWidth) {
                    // entra nella riga
                    canvas.drawText(strAr[0], nextColX, nextRowY, textPaint);
                    // The first segment ends at a newline, so the column returns to the margin;
                    // the row advance comes with the following segment.
                    nextColX = 10;
                } else {
                    // sposta riga
                    nextRowY += textPaint.descent() - textPaint.ascent();
                    canvas.drawText(strAr[0], 10, nextRowY, textPaint);
                    numRows++;
                    nextColX = 10;
                }
            }
        }
        // Every row advance above increments numRows, so 10 plus numRows line heights is exactly
        // where the heading left the pen, which stringToPdf uses to place the body.
        return numRows;
    }

    /**
     * Renders the accumulated buffer into fileNameSel inside outFileSel.
     */
    public void stringToPdf(String outFileSel, String fileNameSel) {
        stringToPdf(outFileSel, fileNameSel, itemPageStr);
    }

    /**
     * Writes pageStr as an A4 PDF into outFileSel under the external storage root when that
     * storage is mounted, otherwise into the public Documents directory, creating it if missing.
     * Layout runs in one pass over nextColX, nextRowY and numRows; a new page starts before an
     * item or after a newline segment once nextRowY reaches heightMax. Success opens an info
     * dialog with the path; a failed mkdirs or an IOException shows a toast.
     */
    public void stringToPdf(String outFileSel, String fileNameSel, String pageStr) {
        boolean pdfOk = false;
        String excStr = "None";
        // PdfDocument exists only from API 19 (KitKat); older devices get an error toast and
        // nothing is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // formato A4 in punti (1/72 di pollice)
            int WIDTH = 595;
            int HEIGHT = 842;

            File fDir;

            boolean isAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (isAvailable) {
                String sdCardPath = Environment.getExternalStorageDirectory().getPath();
                fDir = new File(sdCardPath, outFileSel);
            } else {
                // On this path outFileSel is not used; the file goes straight into Documents.
                fDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            }

            boolean dirExist = true;
            if (!fDir.exists()) {
                // mkdirs also creates missing parents; if it returns false nothing is written and
                // a toast names the directory.
                dirExist = fDir.mkdirs();
            }

            if (dirExist) {
                try {
                    File myFile = new File(fDir, fileNameSel);
                    // createNewFile returns false for an existing file, which is ignored; the
                    // stream below then truncates and overwrites it.
                    myFile.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    PdfDocument document = new PdfDocument();

                    int pageNumber = 1;
                    // Page numbers start at 1 and grow by one at each break.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageNumber).create();
                    PdfDocument.Page page = document.startPage(pageInfo);

                    Canvas canvas = page.getCanvas();
                    // A default Paint sets text size and line height; the same Paint goes to
                    // PdfInsTitle so heading and body rows have equal height.
                    Paint textPaint = new Paint();

                    // The first page gets no PdfInsTitle heading; a buffer built by setTitleStr
                    // already begins with one.
                    String[] itemPageAr = pageStr.split(" ");
                    float spaceWidth = textPaint.measureText(" ");

                    float nextColX = 10;
                    float nextRowY = 10;
                    int numRows = 0;
                    // Three line heights are kept free at the bottom: with line height h, rows
                    // stop once nextRowY reaches 842 - 3h.
                    float heightMax = HEIGHT -3*(textPaint.descent() - textPaint.ascent());

                    for (String item: itemPageAr) {
                        // Checked before every item, empty ones included, so a page filled by the
                        // previous item breaks before anything else is drawn.
                        boolean newPageForced = PdfCheckNewPage(false, numRows, nextRowY, heightMax);
                        if (newPageForced) {
                            pageNumber++;
                            document.finishPage(page);
                            pageInfo = new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageNumber).create();
                            page = document.startPage(pageInfo);
                            canvas = page.getCanvas();
                            numRows = PdfInsTitle(pageNumber, canvas, textPaint);
                            // The body resumes on the row where the heading ended.
                            nextRowY = 10 + (numRows * (textPaint.descent() - textPaint.ascent()));
                            nextColX = 10;
                        }

                        if (item.equals("")) {
                            continue;
                        }

                        float itemWidth = textPaint.measureText(item);

                        int newlineIdx = item.indexOf('\n');
                        if (newlineIdx == -1) {
                            //case: "storia,"
                            if (canvas.getWidth() - nextColX -10 >= itemWidth) {
                                // entra nella riga
                                canvas.drawText(item, nextColX, nextRowY, textPaint);
                                nextColX = nextColX + itemWidth + spaceWidth;
                            } else {
                                // sposta riga
                                nextRowY += textPaint.descent() - textPaint.ascent();
                                canvas.drawText(item, 10, nextRowY, textPaint);
                                nextColX = 10 + (itemWidth + spaceWidth);
                                numRows++;
                            }
                            continue;
                        }

                        // An item starting with its only newline, or made of newlines alone, is
                        // drawn on a fresh line without them. Other newlines go through the split.
                        if (item.indexOf('\n') == 0 && (item.indexOf('\n', 1) == -1 || item.replace("\n", "").isEmpty())) {
                            // sposta riga
                            nextRowY += textPaint.descent() - textPaint.ascent();
                            // Example: "\nciao" draws ciao at x 10 on the next row; "\n\n"
                            // advances a single row and draws an empty string.
                            canvas.drawText(item.replaceAll("\n", ""), 10, nextRowY, textPaint);
                            nextColX = 10 + (itemWidth + spaceWidth);
                            numRows++;
                            continue;
                        }

                        // case: item contiene '\n'... "5.\naprile" o "uno\ntre" o "5\n1\no\n1"
                        String[] strAr = item.split("\n");
                        for (int ind=0; ind<strAr.length; ind++) {
                            float strWidth = textPaint.measureText(strAr[ind]);
                            // An empty segment after the first comes from consecutive newlines and
                            // produces a blank row, which can itself trigger a page break.
                            if (strAr[ind].equals("") && ind > 0) {
                                // sposta riga
                                nextRowY += textPaint.descent() - textPaint.ascent();
                                canvas.drawText(strAr[ind], 10, nextRowY, textPaint);
                                numRows++;
                                nextColX = 10;
                                newPageForced = PdfCheckNewPage(false, numRows, nextRowY, heightMax);
                                if (newPageForced) {
                                    pageNumber++;
                                    document.finishPage(page);
                                    pageInfo = new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageNumber).create();
                                    page = document.startPage(pageInfo);
                                    canvas = page.getCanvas();
                                    numRows = PdfInsTitle(pageNumber, canvas, textPaint);
                                    nextRowY = 10 + (numRows * (textPaint.descent() - textPaint.ascent()));
                                    nextColX = 10;
                                }
                                continue;
                            }
                            // Only trailing newlines: the word is drawn and its row closed,
                            // counting two rows if it also had to wrap.
                            if (strAr.length == 1 && ind == 0) {
                                // una parola da stampare
                                if (canvas.getWidth() - nextColX >= strWidth) {
                                    // entra nella riga
                                    canvas.drawText(strAr[0], nextColX, nextRowY, textPaint);
                                    numRows++;
                                    nextRowY += textPaint.descent() - textPaint.ascent();
                                } else {
                                    // sposta riga
                                    nextRowY += textPaint.descent() - textPaint.ascent();
                                    canvas.drawText(strAr[0], 10, nextRowY, textPaint);
                                    numRows++;
                                    nextRowY += textPaint.descent() - textPaint.ascent();
                                    numRows++;
                                }
                                nextColX = 10;
                            } else if (ind == 0) {
                                // riga precedente col testo (c'è almeno una \n nell'item)
                                if (canvas.getWidth() - nextColX >= strWidth) {
                                    // entra nella riga
                                    canvas.drawText(strAr[0], nextColX, nextRowY, textPaint);
                                } else {
                                    // sposta riga
                                    nextRowY += textPaint.descent() - textPaint.ascent();
                                    canvas.drawText(strAr[0], 10, nextRowY, textPaint);
                                    numRows++;
                                }
                                // Text before the first newline ends its row here; for "uno\ntre",
                                // uno stays on the current row and tre goes to x 10 on the next. A
                                // leading empty segment, as in "\n\nabc", also lands here and
                                // draws nothing.
                                nextColX = 10;
                            } else {
                                // sposta riga
                                nextRowY += textPaint.descent() - textPaint.ascent();
                                canvas.drawText(strAr[ind], 10, nextRowY, textPaint);
                                // Following words continue on the row of the last segment.
                                nextColX = 10 + (strWidth + spaceWidth);
                                numRows++;
                            }
                            // Checked after every segment so a multi-line item can span pages.
                            newPageForced = PdfCheckNewPage(false, numRows, nextRowY, heightMax);
                            if (newPageForced) {
                                pageNumber++;
                                document.finishPage(page);
                                pageInfo = new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageNumber).create();
                                page = document.startPage(pageInfo);
                                canvas = page.getCanvas();
                                numRows = PdfInsTitle(pageNumber, canvas, textPaint);
                                nextRowY = 10 + (numRows * (textPaint.descent() - textPaint.ascent()));
                                nextColX = 10;
                            }
                        }
                    }

                    // The last page is still open here, so it is finished before the document is
                    // written; close releases the document.
                    document.finishPage(page);
                    document.writeTo(fOut);
                    document.close();
                    fOut.close();

                    // Set only after writing and closing both succeed.
                    pdfOk = true;
                } catch (IOException e) {
                    excStr = e.getMessage();
                }

                if (pdfOk) {
                    String infoStr = ctx.getString(R.string.save_text_str);
                    String messStr = ctx.getString(R.string.text_saved_str) + ": " + fDir + "/" + fileNameSel;
                    dispInfo(ctx, infoStr, messStr);
                } else {
                    String messStr = ctx.getString(R.string.error_in_str) + excStr;
                    Toast.makeText(ctx, messStr, Toast.LENGTH_LONG).show();
                }
            } else {
                String messStr = ctx.getString(R.string.error_in_create_str) + fDir.toString();
                Toast.makeText(ctx, messStr, Toast.LENGTH_LONG).show();
                messStr += "\n"+ excStr + "-1";
            }
        } else {
            String messStr = ctx.getString(R.string.error_func_in_device_str);
            Toast.makeText(ctx, messStr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for a PDF file name in a custom dialog prefilled with fileNamePdf, then writes the
     * buffer into MyDefs.MY_DIR_PDF on OK. The soft keyboard is forced up on opening and hidden
     * when either button is pressed.
     */
    public void getPdfFileName(String fileNamePdf) {
        Resources resources = ctx.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        View alertV = layoutInflater.inflate(R.layout.insert_string, null);

        Button btnOk = alertV.findViewById(R.id.btnOkEditString);
        Button btnExit = alertV.findViewById(R.id.btnExitEditString);
        ImageView imgEditkeyboard = alertV.findViewById(R.id.imgEditkeyboard);
        TextView editTitle = alertV.findViewById(R.id.editTitle);
        EditText editText = alertV.findViewById(R.id.editString);
        editText.setTextIsSelectable(true);

        String editTitleStr = resources.getString(R.string.insert_str);
        editTitleStr += " " + "pdf";
        String editTextStr = resources.getString(R.string.filename_str);
        editTextStr += ".pdf";

        editTitle.setText(editTitleStr);
        editText.setHint(editTextStr);
        editText.setText(fileNamePdf);

        builder.setView(alertV);
        // Created before the listeners are attached because they close it through the field.
        alertDialog = builder.create();
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard up until hidden explicitly, which both buttons do.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm2 = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm2 != null) {
                    imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Example: "report" has no dot and becomes "report.pdf"; "report.txt" fails the
                // extension check; an empty name becomes ".pdf", which passes that check but stays
                // rejected because checkEdit is already false.
                boolean checkEdit = true;
                String selectStr = editText.getText().toString();
                if (selectStr.isEmpty()) {
                    checkEdit = false;
                    editText.setError(ctx.getString(R.string.err_filename_str));
                }

                if (!selectStr.contains(".")) {
                    selectStr += ".pdf";
                }
                // A substring match, so ".pdf" anywhere in the name is accepted.
                if (!selectStr.contains(".pdf")) {
                    checkEdit = false;
                    selectStr = ctx.getString(R.string.err_filename_ext_str);
                    editText.setError(selectStr);
                }
                if (checkEdit) {
                    // The dialog closes before the PDF is written; on a validation error it stays
                    // open showing the field error.
                    alertDialog.cancel();
                    stringToPdf(MyDefs.MY_DIR_PDF, selectStr);
                }
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm2 = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm2 != null) {
                    imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                alertDialog.cancel();
            }
        });

        imgEditkeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm2 = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm2 != null) {
                    // Toggling shows the keyboard if hidden and hides it if shown.
                    imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shows a themed AppCompat dialog with a success icon, using the ctx parameter rather than the
     * field; stringToPdf calls it after a successful save.
     */
    public void dispInfo(Context ctx, String titleStr, String strMessage) {
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.AlertDialogTheme);
        builder.setIcon(R.drawable.if_alert_success);
        builder.setTitle(titleStr);
        builder.setMessage(strMessage);
        builder.setPositiveButton(ctx.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * With byRowCount true the limit is the row count against maxLinePage. Otherwise only the vertical
     * position against heightMax matters.
     */
    private boolean PdfCheckNewPage(boolean byRowCount, int numRows, float nextRowY, float heightMax) {
        // Callers here pass false, so the page ends by vertical position; the comparison is >=, so
        // reaching heightMax exactly already counts.
        if (byRowCount) {
            if (numRows > maxLinePage) {
                return  true;
            }
        } else if (nextRowY >= heightMax) {
            return  true;
        }
        return false;
    }
}
