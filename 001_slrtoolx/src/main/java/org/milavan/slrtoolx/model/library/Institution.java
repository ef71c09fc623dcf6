package org.milavan.slrtoolx.model.library;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Represents an institution that authors of the library belong to. Authors refer to it through
 * their institution; no author is given one yet.
 */
@Entity
@Table(name = "institutions")
public class Institution implements Serializable {
	//<editor-fold defaultstate="collapsed" desc="fields">
	private Long id;
	
	//</editor-fold>

	public Institution() {
	}

	@Id
	@GeneratedValue(generator = "increment")
	@GenericGenerator(name = "increment", strategy = "increment")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
