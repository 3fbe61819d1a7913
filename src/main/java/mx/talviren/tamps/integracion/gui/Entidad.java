/*
 * Carries an alias and a password as package-private fields, nothing more.
 */
package mx.talviren.tamps.integracion.gui;

class Entidad {

	String alias;
	String password;

}
