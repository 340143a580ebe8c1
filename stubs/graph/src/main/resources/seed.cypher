// Made-up seed graph for the graph stand-in: statements end with ';' at a line end.
CREATE INDEX variant_rsid IF NOT EXISTS FOR (v:Variant) ON (v.rsId);
CREATE INDEX gene_name IF NOT EXISTS FOR (g:Gene) ON (g.geneName);
CREATE
// genes
  (hApoe:Gene {geneName:'APOE', geneId:'ENSG00000130203', species:'Homo sapiens'}),
  (hPcsk9:Gene {geneName:'PCSK9', geneId:'ENSG00000169174', species:'Homo sapiens'}),
  (mApoe:Gene {geneName:'Apoe', geneId:'ENSMUSG00000002985', species:'Mus musculus'}),
  (mPcsk9:Gene {geneName:'Pcsk9', geneId:'ENSMUSG00000044254', species:'Mus musculus'}),
  (rApoe:Gene {geneName:'Apoe', geneId:'ENSRNOG00000018454', species:'Rattus norvegicus'}),
// variants
  (v1001:Variant {rsId:'rs1001', species:'Homo sapiens'}),
  (v1002:Variant {rsId:'rs1002', species:'Homo sapiens'}),
  (v1003:Variant {rsId:'rs1003', species:'Homo sapiens'}),
  (v2001:Variant {rsId:'rs2001', species:'Mus musculus'}),
  (v2002:Variant {rsId:'rs2002', species:'Mus musculus'}),
  (v3001:Variant {rsId:'rs3001', species:'Rattus norvegicus'}),
// transcripts
  (tHPcsk9:Transcript {transcriptId:'ENST00000302118'}),
  (tMPcsk9:Transcript {transcriptId:'ENSMUST00000049507'}),
  (tRApoe:Transcript {transcriptId:'ENSRNOT00000024637'}),
// eQTLs
  (v1001)-[:EQTL {tissueName:'liver', tissueFileName:'Liver.v8.egenes', tissueGroup:'Liver', uberon:'UBERON:0002107', source:'GTEx'}]->(hApoe),
  (v1001)-[:EQTL {tissueName:'lung', tissueFileName:'Lung.v8.egenes', tissueGroup:'Lung', uberon:'UBERON:0002048', source:'GTEx'}]->(hPcsk9),
  (v1002)-[:EQTL {tissueName:'brain', tissueFileName:'Brain_Cortex.v8.egenes', tissueGroup:'Brain', uberon:'UBERON:0000955', source:'GTEx'}]->(hApoe),
  (v2001)-[:EQTL {tissueName:'liver', tissueFileName:'Liver.v8.egenes', tissueGroup:'Liver', uberon:'UBERON:0002107', source:'GTEx'}]->(mApoe),
  (v2002)-[:EQTL {tissueName:'brain', tissueFileName:'Brain_Cortex.v8.egenes', tissueGroup:'Brain', uberon:'UBERON:0000955', source:'GTEx'}]->(mApoe),
  (v2002)-[:EQTL {tissueName:'liver', tissueFileName:'Liver.v8.egenes', tissueGroup:'Liver', uberon:'UBERON:0002107', source:'GTEx'}]->(mPcsk9),
  (v3001)-[:EQTL {tissueName:'lung', tissueFileName:'Lung.v8.egenes', tissueGroup:'Lung', uberon:'UBERON:0002048', source:'GTEx'}]->(rApoe),
// transcripts: variant in a transcript of a gene
  (v1003)-[:IN_TRANSCRIPT]->(tHPcsk9)-[:TRANSCRIPT_OF]->(hPcsk9),
  (v2001)-[:IN_TRANSCRIPT]->(tMPcsk9)-[:TRANSCRIPT_OF]->(mPcsk9),
  (v2002)-[:IN_TRANSCRIPT]->(tMPcsk9),
  (v3001)-[:IN_TRANSCRIPT]->(tRApoe)-[:TRANSCRIPT_OF]->(rApoe),
// orthologs
  (hApoe)-[:ORTHOLOG {source:'BAYLOR'}]->(mApoe),
  (hApoe)-[:ORTHOLOG {source:'BAYLOR'}]->(rApoe),
  (hPcsk9)-[:ORTHOLOG {source:'BAYLOR'}]->(mPcsk9);
