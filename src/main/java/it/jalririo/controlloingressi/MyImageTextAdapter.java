/*
 * Shows a list of Concessione records in a RecyclerView, with row layout, row text and tap action
 * all chosen by the request code given to the constructor. onCreateViewHolder picks a layout, the
 * ViewHolder constructor looks up the matching text views and registers itself as click listener,
 * and onBindViewHolder formats each record into two lines, some as colored HTML. A tap first
 * checks connectivity through EnteDescriptor. It then opens another activity with the record's
 * fields packed into a Bundle, or opens a call dialog or a cash-detail dialog guarded by
 * authorization checks on fAdmin. The setters feed those checks and bundles, so they only affect
 * rows bound or tapped after they are called.
 */
package it.jalririo.controlloingressi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * iDAppToExecute is fixed at construction and drives three switches that must stay in step: the
 * layout choice in onCreateViewHolder, the view lookup in the ViewHolder constructor, and the
 * binding and click handling.
 */
public class MyImageTextAdapter extends RecyclerView.Adapter<MyImageTextAdapter.ViewHolder> {
    /******** Class
     * MyImageTextAdapter.java
     * This class describe Adapter for RecyclerView
     * the list and layout is managed into ViewHolder Internal Class
     ************************************************************/

    private Context context;
    /**
     * The caller's list is stored by reference, not copied. Both the bind position i and
     * getAdapterPosition in clicks index into it, so adding or removing items needs the matching
     * RecyclerView notify call on this adapter.
     */
    private List<Concessione> concessione;
    /**
     * Built the same way in both constructors. It is used for the connectivity test, for every
     * authorization check against fAdmin, and for placing calls or sending messages.
     */
    private EnteDescriptor enteDesc;
    /**
     * dispMode 0 selects the per-request layouts, and any other value selects row_layout.
     * iDAppToExecute holds one of the MyDefs.REQ_LIST_* codes.
     */
    private int dispMode=0, iDAppToExecute;
    private boolean bImage=false;
    /**
     * fAdmin is the argument of every enteDesc.getAuthorization call here and is also forwarded in
     * bundles. fDebug enables a position toast in the default click branch and is forwarded too.
     */
    private int fDebug=0, fAdmin=0;
    /**
     * When true, movement rows get an extra line with the user name.
     */
    private boolean bDaily=false;
    /**
     * userIDAdmin is forwarded to the edit and cash activities (as "de_id" for payments). iTheme
     * is forwarded to the edit and movement activities.
     */
    private int userIDAdmin=0, iTheme=1;
    /**
     * Compared with each record's getiTipo. With the default -1, no record matches unless its
     * getiTipo is also -1, so askIfCall falls back to AUTH_CALL_ALL_USER and dettagliCassa shows
     * nothing.
     */
    private int iIDEnte=-1;
    /**
     * The hosting activity, finished after a tap that opens MainActivity so the list is not left
     * behind it.
     */
    private Activity mactivity;

    /**
     * Read at bind time for device rows and at click time. Rows already on screen keep their
     * credential visibility until they are rebound.
     */
    public void setfAdmin(int xfAdmin){
        fAdmin = xfAdmin;
    }
    public void setfDebug(int xfDebug){
        fDebug = xfDebug;
    }

    public void setbDaily(boolean xbDaily){
        bDaily = xbDaily;
    }

    public void setiTheme(int xiTheme){
        iTheme = xiTheme;
    }

    /**
     * The entity id that counts as "own" when record entity ids are compared in askIfCall and
     * dettagliCassa.
     */
    public void setIDEnte(int xIDEnte){
        iIDEnte = xIDEnte;
    }

    public int getIDEnte(){
        return iIDEnte;
    }

    public void setUserIDAdmin(int xIdAdmin){
        userIDAdmin = xIdAdmin;
    }

    public int getUserIDAdmin(){
        return userIDAdmin ;
    }

    /**
     * Leaves fAdmin, fDebug, userIDAdmin, iTheme and iIDEnte at their field defaults until the
     * setters are called.
     */
    public MyImageTextAdapter(Activity _activity,Context context, int iDApp, List<Concessione> concessione) {
        this.context = context;
        this.concessione = concessione;
        this.iDAppToExecute=iDApp;
        mactivity=_activity;
        bImage=false;
        bDaily=false;
        enteDesc=new EnteDescriptor(_activity, context, 0);
    }

    public MyImageTextAdapter(Activity _activity,Context context, int iDApp, boolean bImaging, List<Concessione> concessione) {
        this.context = context;
        this.concessione = concessione;
        this.iDAppToExecute=iDApp;
        bImage = bImaging;
        bDaily=false;
        mactivity=_activity;
        enteDesc=new EnteDescriptor(_activity, context, 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        LayoutInflater layoutInflater=LayoutInflater.from(context);

        // The request codes listed here use the two-text layout, and the ViewHolder constructor
        // must list the same codes so it looks up txName and txInfo.
        if(dispMode==0){
            switch(iDAppToExecute){
                case MyDefs.REQ_LIST_CASSA:
                case MyDefs.REQ_LIST_MOVIMENTI:
                case MyDefs.REQ_LIST_ACCESSES:
                case MyDefs.REQ_LIST_AZIENDA:
                case MyDefs.REQ_LIST_UPD_AZIENDA:
                case MyDefs.REQ_LIST_DEL_AZIENDA:
                case MyDefs.REQ_LIST_DEVICES:
                case MyDefs.REQ_LIST_UPD_DEVICES:
                case MyDefs.REQ_LIST_DEL_DEVICES:
                case MyDefs.REQ_LIST_CITIES:
                    view = layoutInflater.inflate(R.layout.list_2text_layout, null);
                    bImage = false;
                    break;
                default:
                    // Any other request code, for example a city or region list, gets the product
                    // layout with an image view.
                    view=layoutInflater.inflate(R.layout.products_layout,null);
                    bImage=false;
            }
        }
        else{
            view=layoutInflater.inflate(R.layout.row_layout,null);
            bImage=false;
        }

        // The ViewHolder constructor repeats the same dispMode and iDAppToExecute test to find the
        // views inside this layout.
        return new ViewHolder(view);

    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Holds labels and formats looked up from string resources, so row text follows the device
        // language.
        Resources res = context.getResources();

        // Each case fills firstLine and secondLine from the same Concessione fields that its click
        // handler in ViewHolder.onClick uses.
        switch(iDAppToExecute){
            case MyDefs.REQ_LIST_CITIES: {
                viewHolder.firstLine.setText(concessione.get(i).getNome());
                // The "" prefix turns the int count into text, so TextView.setText gets a string
                // rather than a resource id.
                String numStr= "" + concessione.get(i).getiVarie();
                viewHolder.secondLine.setText(numStr);
                break;
            }
            case MyDefs.REQ_LIST_ACCESSES:{
                String nameStr = concessione.get(i).getNome();
                String addrStr = concessione.get(i).getIndirizzo();
                String tel = concessione.get(i).getTelefono();
                String fiscalCode = concessione.get(i).getFiscalCode();

                // The first line spans three lines: name, address, then phone and fiscal code
                // joined by a comma. The record date goes on the second line.
                String msg=nameStr+"\n"+addrStr+"\n"+tel+", "+fiscalCode;
                String msg2 =concessione.get(i).getDate();

                viewHolder.firstLine.setText(msg);
                viewHolder.secondLine.setText(msg2);
                break;
            }
            case MyDefs.REQ_LIST_CASSA:{
                String fiscalCode = concessione.get(i).getFiscalCode();
                boolean bFiscalCode = true;

                if(!fiscalCode.isEmpty()){
                    if(fiscalCode.contains(MyDefs.CASSA_CF)){
                        bFiscalCode = false;
                    }
                }

                // The name is upper-cased and followed by the phone on a new line.
                String nameStr = concessione.get(i).getNome().toUpperCase();
                String msg=nameStr+"\n";

                String tel = concessione.get(i).getTelefono();
                msg+=tel;

                String total = res.getString(R.string.cassa_totale_str)+ ": ";
                // A strictly positive balance is blue, and zero or negative is red. Example:
                // getCassa 15.0 gives "<total label>: 15.0 <euro label>" in blue, while 0.0 gives
                // the same layout in red.
                if(concessione.get(i).getCassa()>0.0) {
                    total+= "<font color='blue'>" + concessione.get(i).getCassa() + " " +
                            res.getString(R.string.cassa_euro_str) + "</font>";
                }
                else{
                    total+= "<font color='red'>" + concessione.get(i).getCassa() + " " +
                            res.getString(R.string.cassa_euro_str) + "</font>";
                }

                viewHolder.firstLine.setText(msg);
                // On API 24 and later the flag form of Html.fromHtml is used, and older versions
                // use the one-argument form, which renders the same font tags.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    viewHolder.secondLine.setText(Html.fromHtml(total, Html.FROM_HTML_MODE_LEGACY));
                }
                else{
                    viewHolder.secondLine.setText(Html.fromHtml(total));

                }

                break;
            }
            case MyDefs.REQ_LIST_MOVIMENTI:{
                // The operator label is followed directly by getLink with no separator added here.
                String nameStr = res.getString(R.string.cassa_operatore_str)+ concessione.get(i).getLink();
                if(bDaily){
                    nameStr = nameStr + "\n" + res.getString(R.string.user_str)+ ": "+concessione.get(i).getNome();
                }
                String msg=nameStr;

                double value = concessione.get(i).getCassa();
                String dateStr = concessione.get(i).getDate();
                int iTipo = concessione.get(i).getiTipo();
                String total="";
                String note="";

                // Zero counts as a deposit here, unlike the cash list where zero is red. Example:
                // 20.0 gives the date, a tab, then "<deposited label>20.0 <euro label>" in blue.
                if(value>=0.0) {
                    total = dateStr + "<font color='blue'>\t" + res.getString(R.string.cassa_versato_str)+ value
                            + " " + res.getString(R.string.cassa_euro_str) + "</font>";
                }
                else{
                    // Payments are stored negative and shown positive. Example: -12.5 prints as
                    // 12.5 under the paid or paid-cash label.
                    value = -value;
                    // bit 0x1000 flags a cash payment, the remaining bits give the reason
                    int causale = iTipo & ~MyDefs.CASSA_CASH;
                    if( (iTipo & MyDefs.CASSA_CASH)> 0){
                        total = dateStr + "<font color='blue'>\t" + res.getString(R.string.cassa_pagato_cash_str)+ value
                                + " " + res.getString(R.string.cassa_euro_str) + "</font>";
                    }
                    else{
                        total = dateStr + "<font color='red'>\t" + res.getString(R.string.cassa_pagato_str)+ value
                                + " " + res.getString(R.string.cassa_euro_str) + "</font>";
                    }
                    // Html.fromHtml treats a newline as whitespace, so this tag gives the visible
                    // break before the reason. The "\n" added with the reason text has no effect
                    // on layout.
                    total = total+"<br/>";

                    // A reason value that matches none of these cases adds no reason text, leaving
                    // only the break.
                    switch (causale){
                        case MyDefs.CASSA_BAR:{
                            total = total + "\n"+res.getString(R.string.cassa_causale_str)+ res.getString(R.string.cassa_bar_str);
                            break;
                        }
                        case MyDefs.CASSA_TESSERAMENTO:{
                            total = total + "\n"+res.getString(R.string.cassa_causale_str)+ res.getString(R.string.cassa_tesseramento_str);
                            break;
                        }
                        case MyDefs.CASSA_ABBONAMENTO:{
                            total = total + "\n"+res.getString(R.string.cassa_causale_str)+ res.getString(R.string.cassa_abbonamento_str);
                            break;
                        }
                        case MyDefs.CASSA_VARIE:{
                            total = total + "\n"+res.getString(R.string.cassa_causale_str)+ res.getString(R.string.cassa_varie_str);
                            break;
                        }
                        case MyDefs.CASSA_SERVIZI:{
                            total = total + "\n"+res.getString(R.string.cassa_causale_str)+ res.getString(R.string.cassa_servizi_str);
                            break;
                        }
                    }
                }

                note = concessione.get(i).getNote();
                // The note is appended after its own break only when it is non-empty, for deposits
                // and payments alike.
                if(!note.isEmpty()) {
                    total = total+"<br/>"+ res.getString(R.string.note_str)+ ": "+ note;
                }

                viewHolder.firstLine.setText(msg);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    viewHolder.secondLine.setText(Html.fromHtml(total, Html.FROM_HTML_MODE_LEGACY));
                }
                else{
                    viewHolder.secondLine.setText(Html.fromHtml(total));
                }

                break;
            }
            case MyDefs.REQ_LIST_DEVICES:
            case MyDefs.REQ_LIST_UPD_DEVICES:
            case MyDefs.REQ_LIST_DEL_DEVICES:
            {
                String nameStr = concessione.get(i).getNome();
                String link = concessione.get(i).getLink();

                String msg=nameStr+"\n"+link;

                String tel= concessione.get(i).getTelefono();
                // An empty phone is replaced by a placeholder text before anything is appended to
                // it.
                if(tel.isEmpty()){
                    tel=res.getString(R.string.nessun_telefono_str);
                }

                // Username and password are appended only when fAdmin passes AUTH_DISP_PSW, and
                // the check runs again on every bind.
                if(enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_DISP_PSW)){
                    tel = tel + "\n"+ concessione.get(i).getUserName() + "," + concessione.get(i).getPassword();
                }

                viewHolder.firstLine.setText(msg);
                viewHolder.secondLine.setText(tel);
                break;
            }
            default:{
                // Any other request code shows the name and the address.
                viewHolder.firstLine.setText(concessione.get(i).getNome());
                viewHolder.secondLine.setText(concessione.get(i).getIndirizzo());
                break;
            }
        }

    }

    @Override
    public int getItemCount() {
        // Matches the list size, so an empty list shows no rows.
        return concessione.size();
    }

    /**
     * As an inner class it reads the adapter's dispMode, iDAppToExecute, list, context and flags
     * directly, at construction time and again on each click.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * For each Item element a ViewHolder will be created
         */
        public ImageView imageView=null;
        public TextView firstLine,secondLine;

        public ViewHolder(View view) {
            super(view);

            // The view ids must belong to the layout inflated for the same mode in
            // onCreateViewHolder. A mismatch leaves firstLine or secondLine null and the
            // setOnClickListener calls below throw.
            if(dispMode==0){
                switch(iDAppToExecute){
                    case MyDefs.REQ_LIST_CASSA:
                    case MyDefs.REQ_LIST_MOVIMENTI:
                    case MyDefs.REQ_LIST_ACCESSES:
                    case MyDefs.REQ_LIST_AZIENDA:
                    case MyDefs.REQ_LIST_UPD_AZIENDA:
                    case MyDefs.REQ_LIST_DEL_AZIENDA:
                    case MyDefs.REQ_LIST_DEVICES:
                    case MyDefs.REQ_LIST_UPD_DEVICES:
                    case MyDefs.REQ_LIST_DEL_DEVICES:
                    case MyDefs.REQ_LIST_CITIES:{
                        firstLine=(TextView)view.findViewById(R.id.txName);
                        secondLine=(TextView)view.findViewById(R.id.txInfo);
                        break;
                    }
                    default:{
                        imageView=(ImageView)view.findViewById(R.id.productImage);
                        firstLine=(TextView)view.findViewById(R.id.productname);
                        secondLine=(TextView)view.findViewById(R.id.productinfo);
                    }
                }

            }
            else{
                firstLine=(TextView)view.findViewById(R.id.RowFirstLine);
                imageView=(ImageView)view.findViewById(R.id.RowIcon);
                secondLine=(TextView)view.findViewById(R.id.RowSecondLine);
            }

            // imageView stays null with the two-text layout, because only the product and row
            // layouts set it.
            if(imageView != null){
                imageView.setOnClickListener(this);
            }
            // Both text lines share this listener, so a tap on either line triggers the same
            // action for the row.
            firstLine.setOnClickListener(this);
            secondLine.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Resources res = context.getResources();

            // Every tap, even on movement rows that do nothing, first needs a network connection,
            // and otherwise only shows a warning toast.
            if(enteDesc.checkInternetConnection() ==false) {
                String msg = res.getString(R.string.warning_net_str);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The adapter position at tap time, used to read the record the row now shows.
            int position=getAdapterPosition();

            Bundle mArgs = new Bundle();

            switch(iDAppToExecute){
                // Opens MainActivity for the tapped organisation, passing its location ids,
                // identity, contacts and storage-day settings under the keys MainActivity reads.
                case MyDefs.REQ_LIST_AZIENDA:{
                    mArgs.putInt("appId",R.id.ente_remoto_layout);
                    mArgs.putInt("iIdRegion",concessione.get(position).getIdRegion());
                    mArgs.putInt("iIdDistrict",concessione.get(position).getIdDistrict());
                    mArgs.putInt("iIdCity",concessione.get(position).getIdCity());

                    mArgs.putInt("iIdEnte",concessione.get(position).getId());
                    mArgs.putInt("iServices",concessione.get(position).getServizi());
                    mArgs.putString("nameEnteStr",concessione.get(position).getNome());
                    mArgs.putString("logoEnteStr",concessione.get(position).getLink());
                    mArgs.putString("cfEnteStr",concessione.get(position).getFiscalCode());
                    mArgs.putString("teleEnteStr",concessione.get(position).getTelefono());
                    mArgs.putString("emailEnteStr",concessione.get(position).getEmail());
                    mArgs.putString("addrEnteStr",concessione.get(position).getIndirizzo());

                    mArgs.putInt("daysStoreAccEnte", concessione.get(position).getDaysAcc());
                    mArgs.putInt("daysStoreMovEnte", concessione.get(position).getDaysMov());

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtras(mArgs);
                    context.startActivity(intent);
                    // Finishing the list activity means Back from MainActivity does not return to
                    // this list.
                    mactivity.finish();

                    break;
                }
                case MyDefs.REQ_LIST_DEL_AZIENDA:
                // Update and delete share one bundle, and only the action code passed as
                // iDAppToExecute differs.
                case MyDefs.REQ_LIST_UPD_AZIENDA:{
                    mArgs.putInt("fAdmin", fAdmin);
                    mArgs.putInt("fDebug", fDebug);
                    mArgs.putInt("iTheme", iTheme);

                    mArgs.putInt("iIdCity",concessione.get(position).getIdCity());
                    mArgs.putInt("iIdEnte",concessione.get(position).getId());
                    mArgs.putInt("userIDAdmin",userIDAdmin);
                    mArgs.putInt("iServices",concessione.get(position).getServizi());

                    // Maps the list code to the action code: REQ_LIST_DEL_AZIENDA becomes
                    // REQ_DEL_ENTE, and REQ_LIST_UPD_AZIENDA becomes REQ_UPD_ENTE.
                    if(iDAppToExecute==MyDefs.REQ_LIST_DEL_AZIENDA) {
                        mArgs.putInt("iDAppToExecute", MyDefs.REQ_DEL_ENTE);
                    }
                    else{
                        mArgs.putInt("iDAppToExecute", MyDefs.REQ_UPD_ENTE);
                    }

                    mArgs.putInt("daysStoreAccEnte", concessione.get(position).getDaysAcc());
                    mArgs.putInt("daysStoreMovEnte", concessione.get(position).getDaysMov());

                    mArgs.putInt("iGridLayout",0);
                    mArgs.putInt("iRemoteMaxNews",0);

                    mArgs.putString("nameEnteStr", concessione.get(position).getNome());
                    mArgs.putString("addrEnteStr", concessione.get(position).getIndirizzo());
                    mArgs.putString("teleEnteStr", concessione.get(position).getTelefono());
                    mArgs.putString("emailEnteStr", concessione.get(position).getEmail());
                    mArgs.putString("fiscalCodeStr", concessione.get(position).getFiscalCode());

                    // Unlike the MainActivity branches, the list activity stays open under the
                    // edit screen.
                    Intent intent = new Intent(context, InsertAziendaActivity.class);
                    intent.putExtras(mArgs);
                    context.startActivity(intent);

                    break;
                }
                case MyDefs.REQ_LIST_DEVICES:
                case MyDefs.REQ_LIST_UPD_DEVICES:
                case MyDefs.REQ_LIST_DEL_DEVICES:{
                    String title=concessione.get(position).getNome();
                    String tel=concessione.get(position).getTelefono();
                    // getiTipo carries the record's entity id here, and askIfCall compares it with
                    // iIDEnte to choose the call permission.
                    int id_ente = concessione.get(position).getiTipo();

                    askIfCall(position, id_ente, title, tel);
                    break;
                }
                case MyDefs.REQ_LIST_ACCESSES:{
                    // The dialog text is name, address and fiscal code on separate lines, followed
                    // by the raw phone.
                    String title=concessione.get(position).getNome()+"\n";
                    title=title+concessione.get(position).getIndirizzo()+"\n";
                    title=title+concessione.get(position).getFiscalCode();

                    String tel=concessione.get(position).getTelefono();
                    int id_ente = concessione.get(position).getiTipo();

                    askIfCall(position, id_ente, title, tel);
                    break;
                }
                case MyDefs.REQ_LIST_MOVIMENTI:{
                    // no action on click
                    break;
                }
                case MyDefs.REQ_LIST_CASSA:{
                    //dettagli cassa con elenco movimenti
                    String title=concessione.get(position).getFiscalCode();
                    boolean bFiscalCode = true;
                    // When the fiscal code contains MyDefs.CASSA_CF it is left out of the title,
                    // and the phone then has no trailing comma.
                    if(!title.isEmpty()){
                        if(title.contains(MyDefs.CASSA_CF)){
                            bFiscalCode = false;
                        }
                    }

                    title=concessione.get(position).getNome().toUpperCase()+"\n";
                    if(bFiscalCode){
                        title=title+concessione.get(position).getIndirizzo()+"\n";
                        title=title+concessione.get(position).getTelefono()+", ";
                        title=title+concessione.get(position).getFiscalCode();
                    } else{
                        title=title+concessione.get(position).getIndirizzo()+"\n";
                        title=title+concessione.get(position).getTelefono();
                    }
                    int id_ente = concessione.get(position).getiTipo();
                    // getId is the user id. dettagliCassa opens a dialog only when it is positive.
                    int id_user = concessione.get(position).getId();

                    dettagliCassa(id_user, id_ente, position, title);
                    break;
                }
                default:{
                    // With fDebug on, a toast shows the tapped position before navigating.
                    if(fDebug>0) {
                        Toast.makeText(context, "OnClik position " + position, Toast.LENGTH_SHORT).show();
                    }

                    // Opens MainActivity on the city screen with the record's location ids, logo
                    // link, name and phone.
                    mArgs.putInt("appId",R.id.city_remoto_layout);
                    mArgs.putInt("iIdRegion",concessione.get(position).getIdRegion());
                    mArgs.putInt("iIdDistrict",concessione.get(position).getIdDistrict());
                    mArgs.putInt("iIdCity",concessione.get(position).getIdCity());
                    mArgs.putString("linkLogoStr",concessione.get(position).getLink());
                    mArgs.putString("nameCityStr",concessione.get(position).getNome());
                    mArgs.putString("telefonoCity",concessione.get(position).getTelefono());

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtras(mArgs);
                    context.startActivity(intent);
                    mactivity.finish();
                    break;
                }
            }

        }
    }

    /**
     * Shows a contact dialog for a record, or returns silently when the call is not authorized or
     * the phone is empty.
     */
    private void askIfCall(int position, int id_ente, String info, String tel){
        boolean bCall;

        // A record of the adapter's own entity needs AUTH_CALL_USER. Records of any other entity
        // need the wider AUTH_CALL_ALL_USER.
        if(id_ente==iIDEnte){
            bCall = enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_CALL_USER);
        }
        else{
            bCall = enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_CALL_ALL_USER);
        }

        if(!bCall) return;
        if(tel.isEmpty()) return;

        final AlertDialog.Builder diBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        String sRisposta;
        Resources res = context.getResources();

        sRisposta = res.getString(R.string.contact_str);
        diBuilder.setIcon(R.drawable.ic_phone_call);

        diBuilder.setTitle(sRisposta);
        // The message lists the info text, the phone, then a question about contacting, each
        // separated by a blank line.
        sRisposta = info+"\n\n"+tel+"\n\n";
        sRisposta += res.getString(R.string.answ_contact_str);
        diBuilder.setMessage(sRisposta);

        sRisposta = res.getString(R.string.call_user_str);
        diBuilder.setPositiveButton(sRisposta
                , new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The positive button calls the number. The final tel is captured by the
                        // listener.
                        enteDesc.CallNumber(false, tel);
                    }
                });

        sRisposta = res.getString(R.string.sms_str);
        diBuilder.setNegativeButton(sRisposta
                , new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The negative button sends a WhatsApp message with empty text to the same
                        // number.
                        enteDesc.SendWhatsappMsg(tel, "");
                    }
                });

        sRisposta = res.getString(R.string.exit_str);
        diBuilder.setNeutralButton(sRisposta
                , new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // AlertDialog.Builder keeps one neutral button, so this call replaces the exit button set
        // above. Authorized device rows with a positive entity id therefore show update instead of
        // exit.
        if((iDAppToExecute==MyDefs.REQ_LIST_DEVICES) &&(id_ente>0) && enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_UPD_DEVICE)){
            sRisposta = res.getString(R.string.update_str);
            diBuilder.setNeutralButton(sRisposta
                    , new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Bundle mArgs = new Bundle();
                            mArgs.putInt("fAdmin", fAdmin);
                            mArgs.putInt("fDebug", fDebug);
                            mArgs.putInt("iTheme", iTheme);
                            // The key userIDAdmin receives the tapped record's id, not the
                            // adapter's userIDAdmin field.
                            mArgs.putInt("userIDAdmin", concessione.get(position).getId());
                            mArgs.putInt("iIdEnte", id_ente);
                            mArgs.putInt("iDAppToExecute", MyDefs.REQ_UPD_DEVICE);

                            mArgs.putString("nameEnteStr",concessione.get(position).getNomeEnteStr());
                            mArgs.putString("nomeClienteStr", concessione.get(position).getNome());
                            mArgs.putString("telefonoClienteStr", concessione.get(position).getTelefono());
                            // getLink carries the role for device records, alongside the stored
                            // credentials passed below.
                            mArgs.putString("ruoloClienteStr", concessione.get(position).getLink());
                            mArgs.putString("UserNameStr", concessione.get(position).getUserName());
                            mArgs.putString("PasswordStr", concessione.get(position).getPassword());

                            //start activity
                            Intent intent = new Intent(context, InsertDeviceActivity.class);
                            intent.putExtras(mArgs);
                            context.startActivity(intent);
                        }
                    });

        }

        // The dialog is shown on the adapter's context with the theme style passed to the builder.
        diBuilder.show();

    }

    /**
     * Shows the cash-status dialog for a user. It needs the record's entity to equal iIDEnte,
     * AUTH_DETT_CASSA and a positive user id, and otherwise does nothing.
     */
    private void dettagliCassa(int id_user, int id_ente, int position, String title){
        boolean bGuidaWebriel=false;

        if(id_ente==iIDEnte && enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_DETT_CASSA)){
            bGuidaWebriel = true;
        }

        // display info
        Resources res = context.getResources();
        String msg;

        if(bGuidaWebriel && (id_user>0)) {
            final AlertDialog.Builder diBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

            msg = res.getString(R.string.cassa_status_str);
            diBuilder.setIcon(R.drawable.ic_euro);

            diBuilder.setTitle(msg);
            msg = title + "\n\n";
            diBuilder.setMessage(msg);

            msg = res.getString(R.string.cassa_guarda_str);
            // The positive button opens ListMovimentiActivity for this user and entity, passing
            // location ids and names for its header.
            diBuilder.setPositiveButton(msg
                    , new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            //start activity
                            Bundle mArgs = new Bundle();
                            mArgs.putInt("fAdmin", fAdmin);
                            mArgs.putInt("fDebug", fDebug);
                            mArgs.putInt("userIDAdmin", userIDAdmin);
                            mArgs.putInt("iTheme", iTheme);
                            mArgs.putInt("iIdCity",concessione.get(position).getIdCity());
                            mArgs.putInt("iIdRegion",concessione.get(position).getIdRegion());
                            mArgs.putInt("iIdDistrict",concessione.get(position).getIdDistrict());

                            mArgs.putInt("iIdEnte", id_ente);
                            mArgs.putInt("iIdUser", id_user);

                            mArgs.putString("nameEnteStr", concessione.get(position).getNomeEnteStr());
                            mArgs.putString("nameUserStr", concessione.get(position).getNome());

                            Intent intent = new Intent(context, ListMovimentiActivity.class);
                            intent.putExtras(mArgs);
                            context.startActivity(intent);
                        }
                    });

            msg = res.getString(R.string.exit_str);
            diBuilder.setNeutralButton(msg
                    , new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // The payment button is added only with AUTH_CASSA, so without it the dialog offers
            // only viewing movements and exit.
            if (enteDesc.getAuthorization(fAdmin, MyDefs.AUTH_CASSA)) {
                msg = res.getString(R.string.cassa_esegui_operazione_str);
                diBuilder.setNegativeButton(msg
                        , new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                Bundle mArgs = new Bundle();
                                mArgs.putInt("fAdmin", fAdmin);
                                mArgs.putInt("fDebug", fDebug);

                                // PaymentsActivity receives the admin, entity and user ids under
                                // de_id, az_id and ut_id, plus the bracelet amount as a double.
                                mArgs.putInt("de_id", userIDAdmin);  //admin
                                mArgs.putInt("az_id", id_ente);
                                mArgs.putInt("ut_id", id_user);
                                mArgs.putDouble("br_id", concessione.get(position).getBraccialetto());     //bracelet value

                                mArgs.putString("az_nome", concessione.get(position).getNomeEnteStr());
                                mArgs.putString("az_email", concessione.get(position).getLink());
                                mArgs.putString("ut_nome", concessione.get(position).getNome());
                                mArgs.putString("ut_email", concessione.get(position).getEmail());

                                //a fiscal code containing "1111111111" selects mode 3
                                int uSelect=0;
                                String fiscalCode = concessione.get(position).getFiscalCode();
                                if(!fiscalCode.isEmpty()){
                                    if(fiscalCode.contains(MyDefs.CASSA_CF)){
                                        uSelect |=MyDefs.CASSA_USER_PAY_ONLY_CASH;
                                    }
                                }

                                // uSelect is 0 unless the fiscal code contains MyDefs.CASSA_CF, in
                                // which case CASSA_USER_PAY_ONLY_CASH is OR-ed in.
                                mArgs.putInt("uSelect", uSelect);

                                //start activity
                                Intent intent = new Intent(context, PaymentsActivity.class);
                                intent.putExtras(mArgs);
                                context.startActivity(intent);
                            }
                        });
            }

            // The builder is shown only inside the authorized branch, so an unauthorized tap
            // produces no feedback.
            diBuilder.show();
        }

    }
}
