/*
 * Holds one list row as plain fields: the constructor fills the id, the type and the texts of
 * name, contact and account, while the area ids, the money amounts, the date, the services and the
 * day counts start at zero or empty and are filled afterwards through their setters. Rows order by
 * nome with case ignored, so sorting a list of them puts the names in alphabetical order.
 */
package it.jalririo.controlloingressi;

/**
 * One row of the lists of EnteRemotoActivity: a city, company, device, user, access or movement.
 */
public class Concessione implements Comparable<Concessione> {
    private int id;
    /**
     * The only field the constructor fills that can also change later, through setTipo.
     */
    private int iTipo;
    private String nome;
    private String link;
    private String fiscalCode;
    private String indirizzo;
    private String telefono;
    private String email;
    private String descrizione;
    private String userName;
    private String password;
    private String note;
    private int fAdmin;
    private int fDebug;
    private int idRegion;
    private int idDistrict;
    private int idCity;
    private int iVarie;
    /**
     * Starts as the empty string, so getNomeEnteStr answers "" rather than null until its setter
     * runs; date does the same.
     */
    private String nomeEnteStr = "";
    /**
     * Both amounts start at 0.0 and hold only what setCassa and setBraccialetto put there.
     */
    private double cassa;
    private double braccialetto;
    private String date = "";
    private int servizi;
    private int daysAcc;
    private int daysMov;

    /**
     * Fields left out of the argument list keep their Java defaults or initializers until a setter
     * runs.
     */
    public Concessione(int id, int iTipo, String nome, String link, String fiscalCode, String indirizzo,
                       String telefono, String email, String descrizione, String userName,
                       String password, String note) {
        this.id = id;
        this.iTipo = iTipo;
        this.nome = nome;
        this.link = link;
        this.fiscalCode = fiscalCode;
        this.indirizzo = indirizzo;
        this.telefono = telefono;
        this.email = email;
        this.descrizione = descrizione;
        this.userName = userName;
        this.password = password;
        this.note = note;
    }

    @Override
    public int compareTo(Concessione other) {
        // Letters compare with case folded, so "ancona" sorts before "Bari" although plain
        // compareTo puts 'B' (66) before 'a' (97); "ROMA" against "roma" gives 0. Both names must
        // be non-null.
        return nome.compareToIgnoreCase(other.nome);
    }

    public int getId() { return id; }
    public int getiTipo() { return iTipo; }
    public void setTipo(int iTipo) { this.iTipo = iTipo; }
    public String getNome() { return nome; }
    public String getLink() { return link; }
    public String getFiscalCode() { return fiscalCode; }
    public String getIndirizzo() { return indirizzo; }
    public String getTelefono() { return telefono; }
    public String getEmail() { return email; }
    public String getUserName() { return userName; }
    public String getPassword() { return password; }
    public String getNote() { return note; }
    public void setfAdmin(int fAdmin) { this.fAdmin = fAdmin; }
    public void setfDebug(int fDebug) { this.fDebug = fDebug; }
    public int getIdRegion() { return idRegion; }
    public void setIdRegion(int idRegion) { this.idRegion = idRegion; }
    public int getIdDistrict() { return idDistrict; }
    public void setiIdDistrict(int idDistrict) { this.idDistrict = idDistrict; }
    public int getIdCity() { return idCity; }
    public void setIdCity(int idCity) { this.idCity = idCity; }
    public int getiVarie() { return iVarie; }
    public void setiVarie(int iVarie) { this.iVarie = iVarie; }
    public String getNomeEnteStr() { return nomeEnteStr; }
    public void setNomeEnteStr(String nomeEnteStr) { this.nomeEnteStr = nomeEnteStr; }
    public double getCassa() { return cassa; }
    public void setCassa(double cassa) { this.cassa = cassa; }
    public double getBraccialetto() { return braccialetto; }
    public void setBraccialetto(double braccialetto) { this.braccialetto = braccialetto; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getServizi() { return servizi; }
    public void setServizi(int servizi) { this.servizi = servizi; }
    public int getDaysAcc() { return daysAcc; }
    public void setDaysAcc(int daysAcc) { this.daysAcc = daysAcc; }
    public int getDaysMov() { return daysMov; }
    public void setDaysMov(int daysMov) { this.daysMov = daysMov; }
}
