/*
 * A plain holder for one reading: a user string, a date kept as text and an integer value, all set
 * by the constructor and each replaceable through its own setter.
 */
package com.prisaro.heartbeat;

public class Lettura {

    private String user;
    private String data_lettura;
    private int lettura;
    
    public Lettura(String v_nome, String v_data_registrazione, int v_lettura)
    {
        this.user = v_nome;
        this.data_lettura = v_data_registrazione;
        this.lettura = v_lettura;
    }


	public String get_user() {
		return user;
	}


	public String get_data_lettura() {
		return data_lettura;
	}


	public int get_lettura() {
		return lettura;
	}
    
    public void Set_id_user(String v_user) {
		this.user = v_user;
	}


	public void Set_data_lettura(String v_data_lettura) {
		this.data_lettura = v_data_lettura;
	}


	public void Set_lettura(int v_lettura) {
		this.lettura = v_lettura;
	}

	public String toString() {
		// The user field is printed under the label id_user.
		return "letture"+" [id_user=" + user + ", data_lettura=" + data_lettura + ", lettura=" + lettura + "]";
	}
   
}
